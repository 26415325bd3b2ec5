package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tencent.kqq2006.Emulator;

import stubs.ImServer;

/**
 * File transfer between two accounts through the client's own classes: two Dispatchers log in to the
 * IM stand-in, each gets its transfer manager (Session) and the relay keys from cmd 100; the sender starts the
 * transfer as the chat screen does (Dispatcher.createItem), the receiver answers the offer the way
 * ChatScreen.handleTask / the accept and refuse keys do (Dispatcher.notifyChange); the data goes through the
 * stand-in's relay (stubs/FileRelay) over the client's second socket.
 */
public class FileTransferTest {
    private static ImServer server;
    private static Dispatcher sender, receiver;
    private static final Recorder sent = new Recorder(), received = new Recorder();

    /** The transfer manager's UI side: records every state change of the transfer records. */
    static final class Recorder implements MessageHandler {
        final Vector states = new Vector();
        volatile SettingsRecord last;
        volatile Dispatcher owner;
        volatile boolean accept = true;
        /** the chat's transfer manager, given the records of this phone's video calls (its camera) */
        final Objects camera = new Objects(null, null);

        public void onMessage(SettingsRecord record) {
            synchronized (states) {
                states.addElement(new Integer(record.index));
                last = record;
            }
            if (record.kind == 2 && record.index == 3) {
                camera.onMessage(record);
            }
            if (record.index == 28) {
                // an offer: accepted into memory (the no-file-system branch of ChatScreen.handleTask) or refused
                owner.notifyChange(accept, record.sessionId, accept ? new RecordStream(new ByteArrayOutputStream()) : null);
            }
        }

        boolean reached(final int index, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                synchronized (states) {
                    if (states.contains(new Integer(index))) {
                        return true;
                    }
                }
                Thread.sleep(20);
            }
            return false;
        }

        void clear() {
            synchronized (states) {
                states.removeAllElements();
                last = null;
            }
        }
    }

    private static Dispatcher login(long uin, String password, Recorder ui) throws Exception {
        Dispatcher d = ImAccount.login(server.getPort(), uin, password, new ImAccount(), ui);
        ui.owner = d;
        assertNotNull("cmd-100 reply (relay keys)", server.waitForLog("QUERY " + uin + " cmd=100", 5000));
        return d;
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new ImServer(0, "stubs/imserver-data.txt");
        server.setEcho(false);
        server.start();
        sender = login(10001L, "abc123", sent);
        receiver = login(10002L, "hong2009", received);
        Thread.sleep(300);
    }

    @AfterClass
    public static void stop() {
        if (sender != null) {
            sender.disconnect();
        }
        if (receiver != null) {
            receiver.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void fileSentByOneAccountArrivesAtTheOther() throws Exception {
        sent.clear();
        received.clear();
        received.accept = true;
        byte[] file = new byte[2500];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7 + 3);
        }
        sender.createItem(10002L, 0, "notes.txt", new RewindableStream(file));

        assertTrue("offer shown to the receiver", received.reached(28, 10000));
        assertEquals("notes.txt", received.last.fileName);
        assertTrue("received (state 31), states " + received.states, received.reached(31, 20000));
        assertArrayEquals(file, received.last.contact.toByteArray2());
        assertTrue("sender done (state 6), states " + sent.states, sent.reached(6, 5000));
        assertNotNull(server.waitForLog("RELAY DONE 10002 has the file of 10001", 5000));
    }

    /** Once the buddy took the call, the caller's camera frames reach it until the caller hangs up. */
    @Test
    public void aVideoCallCarriesCameraFramesUntilTheCallerHangsUp() throws Exception {
        sent.clear();
        received.clear();
        received.accept = true;
        SettingsRecord call = sender.createItem(10002L, 2, "", new RewindableStream(new byte[0]));
        assertTrue("no camera frame reached the buddy, states " + received.states, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                SettingsRecord r = received.last;
                byte[] frame = r != null && r.index == 30 && r.contact != null ? r.contact.toByteArray2() : null;
                try {
                    // a picture of the camera stand-in, as small as the video bar of the chat wants it
                    return frame != null && frame.length > 0 && ImageIO.read(new ByteArrayInputStream(frame)).getWidth() == 80;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000));
        sender.onStatus(call.sessionId);   // the caller hangs up (ChatScreen → Objects.cancelItem)
        assertTrue("the buddy's call goes on, states " + received.states, received.reached(26, 5000));
        assertEquals("the caller's chat reads 已取消发送 (S382)", 10, call.index);
    }

    @Test
    public void refusedOfferEndsTheSendersTransfer() throws Exception {
        sent.clear();
        received.clear();
        received.accept = false;
        sender.createItem(10002L, 0, "big.bin", new RewindableStream(new byte[200000]));

        assertTrue("offer shown to the receiver", received.reached(28, 10000));
        assertEquals(200000L, received.last.bytesSent);
        assertTrue("receiver refused (state 24), states " + received.states, received.reached(24, 5000));
        // state 4: the sender's chat reads 对方拒绝接收 (S552, ChatScreen.describeStatus)
        assertTrue("sender told (state 4), states " + sent.states, sent.reached(4, 5000));
        assertEquals("\u5bf9\u65b9\u62d2\u7edd\u63a5\u53d7", sent.last.host);
    }
}
