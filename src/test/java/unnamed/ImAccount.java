package unnamed;

import static org.junit.Assert.assertNotNull;

import java.util.Vector;

/** Test helper: an account at the IM stand-in through the client's own Dispatcher; collects the replies it gets. */
final class ImAccount implements PacketListener, CallbackHandler {
    static final String APP_ID = "KQQ-TEST-APP-ID1"; // 16 bytes, like the client's appId
    final Vector packets = new Vector();

    public void onPacket(Packet2 packet) {
        synchronized (packets) {
            packets.addElement(packet);
        }
    }

    public void onFinish() {
    }

    public void onError(int code, String message) {
    }

    public void onResult(Packet2 packet) {
        onPacket(packet);
    }

    Packet2 await(int cmd, long millis) throws InterruptedException {
        return await(cmd, -1, millis);
    }

    /** The first packet of cmd `cmd` (86: of 86 status `status` unless it is -1) received, removed from the list. */
    Packet2 await(int cmd, int status, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (packets) {
                for (int i = 0; i < packets.size(); i++) {
                    Packet2 p = (Packet2) packets.elementAt(i);
                    if (p.type == cmd && (cmd != 86 || status < 0 || ((UserProfile2) p).status == status)) {
                        packets.removeElementAt(i);
                        return p;
                    }
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Key exchange and login at the stand-in on `port`, the Dispatcher pumped as the engine's timer does. */
    static Dispatcher login(int port, long uin, String password, ImAccount replies, MessageHandler handler) throws Exception {
        final Dispatcher d = new Dispatcher(replies, replies);
        if (handler != null) {
            d.setMessageHandler(handler);
        }
        d.setServer("socket://127.0.0.1:" + port);
        d.connect();
        Thread pump = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    d.process();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        pump.setDaemon(true);
        pump.start();
        d.requestKey(uin, APP_ID, "", replies);
        assertNotNull("GET_KEY reply", replies.await(73, 5000));
        d.requestLogin(uin, password, (short) 0, (short) 0, APP_ID, null, replies);
        assertNotNull("LOGIN reply", replies.await(80, 5000));
        return d;
    }
}
