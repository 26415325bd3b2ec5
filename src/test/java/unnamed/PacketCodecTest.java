package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Frames of the IM link as Dispatcher builds them with PacketCodec2, and reply frames (laid out as
 * PacketCodec2's header comment says) fed to Dispatcher.onData, the way the socket reader hands them over.
 */
public class PacketCodecTest {
    private static final long UIN = 123456789L;
    private static final String APP_ID = "KQQ2009_GA/090124&KMTT_1/010036";
    private static final byte[] KEY = "QQ session key16".getBytes();

    private final List<Packet2> pushed = new ArrayList<Packet2>();   // what the Dispatcher's own listener got
    private Dispatcher dispatcher;

    @Before
    public void connect() {
        dispatcher = new Dispatcher(new PacketListener() {
            public void onPacket(Packet2 packet) {
                pushed.add(packet);
            }
        }, new CallbackHandler() {
            public void onFinish() {
            }

            public void onError(int errorCode, String message) {
            }

            public void onResult(Packet2 res) {
            }
        });
        dispatcher.connect();   // no server address: only sets up the read buffer
    }

    @Test
    public void loginRequestIsEncryptedWithTheKeyTheKeyReplyGave() throws IOException {
        final List<Packet2> keyReplies = new ArrayList<Packet2>();
        dispatcher.requestKey(UIN, APP_ID, "", new PacketListener() {
            public void onPacket(Packet2 packet) {
                keyReplies.add(packet);
            }
        });
        byte[] keyRequest = lastSent();
        assertEquals(73, u16(keyRequest, 5));

        Body key = new Body();
        key.out.writeByte(KEY.length);
        key.out.write(KEY);
        receive(frame(73, u16(keyRequest, 7), 0, key.bytes()));   // GET_KEY replies travel in clear
        assertEquals(1, keyReplies.size());
        assertArrayEquals(KEY, ((KeyResponse) keyReplies.get(0)).key);

        dispatcher.requestLogin(UIN, "secret", (short) 40, (short) 0, APP_ID, null, null);
        byte[] login = lastSent();
        assertEquals(2, login[0]);
        assertEquals(login.length, u16(login, 1));
        assertEquals(80, u16(login, 5));
        assertNotEquals(u16(keyRequest, 7), u16(login, 7));
        assertEquals(UIN, TextUtil.readUnsignedInt(login, 9));
        assertEquals(3, login[login.length - 1]);

        byte[] body = new Cipher().decrypt(login, 14, login.length - 15, KEY);
        assertNotNull("login body does not decrypt with the key of the GET_KEY reply", body);
        assertEquals(9, u16(body, 0));
        assertEquals(40, u16(body, 6));
        assertEquals(APP_ID.substring(0, 16), new String(body, 8, 16));
        assertEquals(16, body[24]);
        assertArrayEquals(HashUtils.digest("secret"), Arrays.copyOfRange(body, 25, 41));
    }

    @Test
    public void messageFrameReachesTheListenerWithSenderTimeAndText() throws IOException {
        dispatcher.codec.key = KEY;
        Body message = new Body();
        message.out.writeShort(9);             // type: buddy message
        message.out.writeInt(87654321);        // sender
        message.out.writeInt(1234567890);      // time (s)
        message.out.writeByte(0);              // level
        message.str("你好, QQ");

        receive(frame(86, 777, 0, new Cipher().encrypt(message.bytes(), KEY)));

        assertEquals(1, pushed.size());
        UserProfile2 p = (UserProfile2) pushed.get(0);
        assertEquals(86, p.opcode);
        assertEquals(777, p.sequence);
        assertEquals(0, p.errorFlag);
        assertEquals(9, p.status);
        assertEquals(87654321L, p.lastLoginTime);   // ChannelHandler reads the sender here
        assertEquals(1234567890L, p.userId);        // ... and the time here
        assertEquals(0, p.level);
        assertEquals("你好, QQ", p.nickname);
    }

    /** The frame of the last request, as queued for the socket and kept until its reply comes. */
    private byte[] lastSent() {
        return ((Packet) dispatcher.pendingAcks.lastElement()).data;
    }

    private void receive(byte[] frame) {
        dispatcher.onData(frame, frame.length, new PacketInfo());
    }

    /** 02 | u16 length | u16 version 0x0608 | u16 cmd | u16 seq | u32 uin | u8 status | body | 03 */
    private static byte[] frame(int cmd, int seq, int status, byte[] body) throws IOException {
        Body f = new Body();
        f.out.writeByte(2);
        f.out.writeShort(15 + body.length);
        f.out.writeShort(0x0608);
        f.out.writeShort(cmd);
        f.out.writeShort(seq);
        f.out.writeInt((int) UIN);
        f.out.writeByte(status);
        f.out.write(body);
        f.out.writeByte(3);
        return f.bytes();
    }

    private static int u16(byte[] b, int off) {
        return TextUtil.readShort(b, off) & 0xffff;
    }

    private static final class Body {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /** str = u16 byte length + UTF-16BE text */
        void str(String s) throws IOException {
            byte[] b = s.getBytes("UTF-16BE");
            out.writeShort(b.length);
            out.write(b);
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }
}
