// Part of the stand-in for the QQ IM server (see ImServer): the relay of the client's second socket, which
// carries file, picture, voice and video transfers between two accounts (unnamed/NetworkTask,
// FileTransferSession, ReceiveTask, PacketCodec). The real relay is not known; this one is written from
// what the client sends and reads.
//
// Keys: the cmd-100 reply gives every account extraData = u32 relay ip | u16 relay port | 16-byte token
// (its own, kept for the account) and keyData = the relay key (one per relay; the type-3 blocks carry a
// check value made with the sender's key that the receiver checks with its own, so both have the same).
// Frames: 04 | u16 200 | u16 total | u16 type | u16 seq | u32 uin | 8 reserved | payload | 03.
//   type 1 (receiver, after accepting): u16 n | token | TEA(u16 tag | u32 sender uin)
//          -> type 1: TEA(u16 0 | u32 session id | u16 0 | u32 sender uin); the receiver passes the session
//             id and its token to the sender in a cmd-101 type-75 message
//   type 2 (sender): u32 session id (as the 75 message carried it: byte-reversed) | TEA(u16 16 | token)
//          -> paired with the receiver by the token; type 5: u32 session id | TEA(u16 0), 1 = unknown token
//   type 3 (both): data blocks (0x52 name/size, 0x54 1000-byte block, 0x56 last block, 0x57 all received),
//          passed on unchanged to the other end of the pair.
// Log lines (through ImServer's log): "RELAY LOGIN ...", "RELAY JOIN ...", "RELAY DATA ...", "RELAY DONE ...".
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

final class FileRelay {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ImServer im;
    private final byte[] key = new byte[16];
    private final QqTea tea;
    private final Map<Long, byte[]> tokens = new HashMap<Long, byte[]>();
    // token (hex) of a receiver that logged in -> its link, waiting for the sender
    private final Map<String, Link> waiting = new HashMap<String, Link>();
    private ServerSocket server;

    FileRelay(ImServer im) {
        this.im = im;
        RANDOM.nextBytes(key);
        tea = new QqTea(key);
    }

    void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        s.setTcpNoDelay(true);
                        Thread r = new Thread(new Link(s), "relay-" + s.getPort());
                        r.setDaemon(true);
                        r.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
        }
    }

    int getPort() {
        return server.getLocalPort();
    }

    byte[] key() {
        return key.clone();
    }

    // extraData of the cmd-100 reply for an account: 127.0.0.1 | port | token
    synchronized byte[] ticket(long uin) {
        byte[] token = tokens.get(uin);
        if (token == null) {
            token = new byte[16];
            RANDOM.nextBytes(token);
            tokens.put(uin, token);
        }
        byte[] t = new byte[22];
        t[0] = 127;
        t[3] = 1;
        t[4] = (byte) (getPort() >> 8);
        t[5] = (byte) getPort();
        System.arraycopy(token, 0, t, 6, 16);
        return t;
    }

    private synchronized long ownerOf(byte[] token) {
        for (Map.Entry<Long, byte[]> e : tokens.entrySet())
            if (java.util.Arrays.equals(e.getValue(), token))
                return e.getKey();
        return -1;
    }

    private static byte[] frame(int type, int seq, long uin, byte[] payload) {
        int total = payload.length + 22;
        byte[] f = new byte[total];
        f[0] = 4;
        put16(f, 1, 200);
        put16(f, 3, total);
        put16(f, 5, type);
        put16(f, 7, seq);
        put32(f, 9, uin);
        System.arraycopy(payload, 0, f, 21, payload.length);
        f[total - 1] = 3;
        return f;
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static void put32(byte[] b, int off, long v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    private static long reversed(long v) {
        return ((v & 0xFF) << 24) | ((v & 0xFF00) << 8) | ((v >> 8) & 0xFF00) | ((v >> 24) & 0xFF);
    }

    private final class Link implements Runnable {
        final Socket socket;
        OutputStream out;
        Link partner;
        long uin = -1, peer = -1, session;
        String token;
        int blocks;
        long bytes;

        Link(Socket s) {
            socket = s;
        }

        synchronized void write(byte[] f) {
            try {
                out.write(f);
                out.flush();
            } catch (IOException e) {
                close();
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
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] head = new byte[5];
                    in.readFully(head);
                    int total = ImServer.u16(head, 3);
                    if (head[0] != 4 || total < 22) {
                        im.note("RELAY ERROR bad frame from " + socket.getPort() + ": " + ImServer.hex(head));
                        break;
                    }
                    byte[] f = new byte[total];
                    System.arraycopy(head, 0, f, 0, 5);
                    in.readFully(f, 5, total - 5);
                    handle(f);
                }
            } catch (IOException e) {
                // closed
            }
            close();
            synchronized (FileRelay.this) {
                if (token != null && waiting.get(token) == this)
                    waiting.remove(token);
            }
        }

        private void handle(byte[] f) {
            int type = ImServer.u16(f, 5), seq = ImServer.u16(f, 7);
            long from = ImServer.u32(f, 9);
            int n = f.length - 22;
            if (type == 1) {
                int len = ImServer.u16(f, 21);
                byte[] tok = new byte[len];
                System.arraycopy(f, 23, tok, 0, len);
                byte[] plain = tea.decrypt(f, 23 + len, n - 2 - len);
                uin = ownerOf(tok);
                if (plain == null || plain.length < 6 || uin < 0) {
                    im.note("RELAY ERROR login from " + from + ": unknown token or key");
                    close();
                    return;
                }
                peer = ImServer.u32(plain, 2);
                session = 1 + RANDOM.nextInt(0x7FFFFFFE);
                token = ImServer.hex(tok);
                synchronized (FileRelay.this) {
                    waiting.put(token, this);
                }
                byte[] body = new byte[12];
                put32(body, 2, session);
                put32(body, 8, peer);
                write(frame(1, seq, uin, tea.encrypt(body)));
                im.note("RELAY LOGIN " + uin + " tag " + ImServer.u16(plain, 0) + " session " + session + ", waiting for " + peer);
            } else if (type == 2) {
                long target = ImServer.u32(f, 21);
                byte[] plain = tea.decrypt(f, 25, n - 4);
                Link r = null;
                if (plain != null && plain.length >= 2 + ImServer.u16(plain, 0)) {
                    byte[] tok = new byte[ImServer.u16(plain, 0)];
                    System.arraycopy(plain, 2, tok, 0, tok.length);
                    synchronized (FileRelay.this) {
                        r = waiting.remove(ImServer.hex(tok));
                    }
                }
                byte[] body = new byte[2];
                if (r == null || r.peer != from) {
                    put16(body, 0, 1);
                    byte[] p = new byte[4];
                    write(frame(5, seq, from, concat(p, tea.encrypt(body))));
                    im.note("RELAY ERROR join from " + from + ": no receiver waits with that token");
                    return;
                }
                uin = from;
                peer = r.uin;
                session = r.session;
                partner = r;
                r.partner = this;
                byte[] p = new byte[4];
                put32(p, 0, session);
                write(frame(5, seq, from, concat(p, tea.encrypt(body))));
                im.note("RELAY JOIN " + from + " -> " + peer + " session " + session + " (sent as " + target
                        + (target == reversed(session) ? ", byte-reversed" : "") + ")");
            } else if (type == 3 && partner != null) {
                int code = f.length > 42 ? f[42] & 0xFF : -1;
                blocks++;
                bytes += Math.max(0, n - 10 - 11);
                partner.write(f);
                if (code == 0x52)
                    im.note("RELAY DATA " + uin + " -> " + peer + " start, size " + ImServer.u32(f, 43));
                else if (code == 0x56)
                    im.note("RELAY DATA " + uin + " -> " + peer + " last block; " + blocks + " blocks, " + bytes + " data bytes");
                else if (code == 0x57)
                    im.note("RELAY DONE " + uin + " has the file of " + peer + " (session " + session + ")");
            } else {
                im.note("RELAY ERROR frame type " + type + " from " + from + (partner == null ? " (not paired)" : ""));
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(a, 0, a.length);
        o.write(b, 0, b.length);
        return o.toByteArray();
    }
}
