package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/** One file transfer with a peer (FileTransferSession sends, ReceiveTask
 * receives). The offer and the answers travel as cmd-101 messages through the
 * Dispatcher; the data goes over a second socket to the relay whose address
 * and keys come from the cmd-100 reply (Session.getKeyData/getExtraData),
 * framed by PacketCodec. Session polls every task once per flush. */
public abstract class NetworkTask implements PacketListener, DataListener2 {
    /** polls without an answer before timeout() */
    private static final int TIMEOUT = 180;
    public int kind;
    public long startTime;
    public int mode;
    protected Dispatcher factory;
    protected Session store;
    protected MessageHandler handler;
    protected SettingsRecord record;
    protected int state;
    protected boolean started;
    protected short sequence;
    protected short ackSequence;
    protected long peerUin;
    protected byte[] iv;
    protected byte[] key;
    protected long offset;
    protected byte[] buffer = new byte[288];
    protected byte[] buffer2 = new byte[16];
    protected ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();
    protected String addr;
    private PacketInfo connection;
    private Vector outgoing = new Vector();
    private boolean waiting;
    private int waitTicks;
    private boolean released;

    public NetworkTask(Dispatcher factory, Session store, MessageHandler handler) {
        this.factory = factory;
        this.store = store;
        this.handler = handler;
    }

    public void reset() {
        this.state = 0;
        this.started = false;
        this.resume();
    }

    public void begin() {
    }

    /** Cancels the transfer (Session.onStatus). */
    public void start() {
    }

    public void process(Packet2 packet) {
    }

    public final void onPacket(Packet2 packet) {
        this.process(packet);
    }

    public void handleData(byte[] data, int length, PacketInfo info) {
    }

    public final void onData(byte[] data, int length, PacketInfo info) {
        this.handleData(data, length, info);
    }

    public void onEvent(int code, String message, PacketInfo info) {
    }

    public void poll() {
        if (this.connection != null && this.connection.isOpen()) {
            while (this.outgoing.size() > 0) {
                byte[] data = (byte[]) this.outgoing.elementAt(0);
                this.outgoing.removeElementAt(0);
                this.connection.send(data);
            }
        }
        if (this.waiting && ++this.waitTicks > TIMEOUT) {
            this.timeout();
        }
    }

    public void timeout() {
        this.resume();
    }

    public final SettingsRecord getRecord() {
        return this.record;
    }

    /** Sets the record's state and tells the UI (Objects.onMessage); no-op once released. */
    protected final void recordResult(int result) {
        if (this.released || this.record == null) {
            return;
        }
        this.record.index = result;
        if (this.handler != null) {
            this.handler.onMessage(this.record);
        }
    }

    protected final void releaseRecord() {
        this.released = true;
        this.store.entries.removeElement(this.record);
    }

    protected final void unregister() {
        // the file sent (FileStore handle) is let go, so the same file can be chosen again
        if (this.record != null && this.record.config != null) {
            this.record.config.close();
        }
        this.store.removeHandler(this);
    }

    /** number of full blocks (record.intervalMs bytes each) in the file */
    protected final long getAverageRate() {
        return this.record.intervalMs > 0L ? this.record.bytesSent / this.record.intervalMs : 0L;
    }

    protected final void connect() {
        if (this.connection == null && this.addr != null) {
            this.connection = new PacketInfo();
            this.connection.open(this.addr, 1, 0, this);
            this.connection.start();
        }
    }

    protected final void disconnect() {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
        this.outgoing.removeAllElements();
        this.recvBuffer.reset();
    }

    protected final void forceRedraw() {
        if (this.record != null && this.handler != null) {
            this.handler.onMessage(this.record);
        }
    }

    /** Starts waiting for the peer: timeout() after TIMEOUT polls. */
    protected final void pause() {
        this.waiting = true;
        this.waitTicks = 0;
    }

    protected final void resume() {
        this.waiting = false;
        this.waitTicks = 0;
    }

    protected final void stop() {
        this.outgoing.removeAllElements();
    }

    /** The relay session id (from a Route reply or a cmd-101 type-75 message). */
    protected final void setMeta2(long size, long sessionId, short flags) {
        this.offset = sessionId;
    }

    protected final void setData(byte[] token) {
        this.key = token;
    }

    /** keyData = session key; extraData = u32 relay ip | u16 relay port | 16-byte token. */
    protected final void setKeys(byte status, byte[] keyData, byte[] extraData) {
        this.iv = keyData;
        if (extraData != null && extraData.length >= 6) {
            this.addr = "socket://" + TextUtil.ipToString(TextUtil.readUnsignedInt(extraData, 0)) + ":" + (TextUtil.readShort(extraData, 4) & 0xFFFF);
            TextUtil.copyBytes(this.buffer2, 0, extraData, 6, Math.min(16, extraData.length - 6));
        }
        this.key = this.buffer2;
    }

    protected final void beginRecorded(int kind, int flags, String name, long self, long peer, RewindableStream stream, int index) {
        this.kind = kind;
        this.startTime = peer;
        this.peerUin = peer;
        this.record.kind = kind;
        this.record.flags = flags;
        this.record.fileName = name;
        this.record.startTime = self;
        this.record.deadline = peer;
        this.record.config = stream;
        this.record.bytesSent = stream != null && stream.getLength() > 0L ? stream.getLength() : 0L;
        this.record.bytesReceived = 0L;
        this.record.lastUpdate = 0L;
        this.record.index = index;
    }

    /** Sends a cmd-101 message to the peer. */
    protected final void sendMessage(long peer, byte[] message) {
        if (message != null) {
            this.factory.sendBytes(peer, (short) message.length, message, null);
        }
    }

    protected final PacketHeader header(long peer, int dataType, short seq) {
        PacketHeader header = new PacketHeader();
        header.setFields(this.record.startTime, peer, (short) dataType, seq);
        return header;
    }

    /** Type-53 offer: header | marker | 2 | zeros | u16 flags @69 | 1F name 1F size. */
    protected final void sendLogin(long self, long peer, String name, short seq, int flags) {
        byte[] nameBytes = name.getBytes();
        byte[] sizeBytes = String.valueOf(this.record.bytesSent).getBytes();
        byte[] message = new byte[71 + 1 + nameBytes.length + 1 + sizeBytes.length];
        TextUtil.copyRange(message, 0, this.header(peer, 53, seq).toBytes(), PacketHeader.LENGTH);
        TextUtil.copyRange(message, 40, Session.getMarkerKey(this.record.kind), 16);
        message[56] = 2;
        TextUtil.writeShort(message, 69, (short) flags);
        int pos = 71;
        message[pos++] = 31;
        TextUtil.copyRange(message, pos, nameBytes, nameBytes.length);
        pos += nameBytes.length;
        message[pos++] = 31;
        TextUtil.copyRange(message, pos, sizeBytes, sizeBytes.length);
        this.sendMessage(peer, message);
    }

    /** Type-73 message: the sender cancels. */
    protected final void sendQuery(int kind, long self, long peer, short seq) {
        this.sendMessage(peer, this.store.buildShortRequest(this.header(peer, 73, seq), Session.getMarkerKey(kind)));
    }

    /** Type-75 message: relay session id and token for the sender. */
    protected final void sendSecure(long peer, int kind, byte[] token, String relay, long sessionId, byte[] sessionKey, short seq) {
        this.sendMessage(peer, this.store.buildUpdate(this.header(peer, 75, seq), Session.getMarkerKey(kind), sessionId, (short) 0, this.record.bytesSent, token));
    }

    /** Relay login (type 1): token, tag, peer uin. */
    protected final void sendEncrypted(byte[] token, short tag, long peer, byte[] sessionKey) {
        byte[] frame = new PacketCodec(sessionKey).buildPacketB(this.record.startTime, this.sequence, (short) token.length, token, tag, peer, sessionKey);
        this.queueMessage(this.sequence, frame);
        this.sequence++;
    }

    protected final void queueMessage(short seq, byte[] frame) {
        if (frame == null) {
            return;
        }
        if (this.connection != null && this.connection.isOpen() && this.outgoing.size() == 0) {
            this.connection.send(frame);
        } else {
            this.outgoing.addElement(frame);
        }
    }

    /** Takes the complete relay frames (u16 length at 3) out of the buffer. */
    protected final byte[][] splitPackets(ByteArrayOutputStream buffer) {
        byte[] data = buffer.toByteArray();
        Vector frames = new Vector();
        int pos = 0;
        while (data.length - pos >= 5) {
            int length = TextUtil.readShort(data, pos + 3) & 0xFFFF;
            if (length < 22) {
                pos = data.length;
                break;
            }
            if (data.length - pos < length) {
                break;
            }
            byte[] frame = new byte[length];
            TextUtil.copyBytes(frame, 0, data, pos, length);
            frames.addElement(frame);
            pos += length;
        }
        buffer.reset();
        buffer.write(data, pos, data.length - pos);
        if (frames.size() == 0) {
            return null;
        }
        byte[][] result = new byte[frames.size()][];
        frames.copyInto(result);
        return result;
    }
}
