/*
 * Opens a PacketInfo connection, sends one framed request, and then processes the data that comes
 * back on it. connect must run first: it stores the Dispatcher whose codec encodes and decodes,
 * creates the ByteQueue that onData appends to, and starts the sender with this object as its
 * listener. onData handles connections of kind 0. It accumulates bytes, splits out complete
 * frames, decodes each frame of at least 15 bytes, and resets the sender when a parsed response
 * has status 128. Any event callback also resets the sender.
 */
package unnamed;

public final class PacketHandler implements DataListener2 {
    /**
     * connect sends the current value and then post-increments it, so the first request carries
     * sequence 101 and seqNo becomes 102.
     */
    private short seqNo = 101;
    private Dispatcher session;
    private PacketInfo sender;
    private ByteQueue buffer = null;

    public final void onData(byte[] data, int actLen, PacketInfo conn) {
        // Any exception is printed, and the frames of this batch that have not yet been handled
        // are dropped.
        try {
            if (conn.kind == 0) {
                // Bytes are appended before splitting, and splitFrames works on the whole
                // accumulated queue. A null result ends this call with nothing parsed.
                this.buffer.append(data, actLen);
                byte[][] packets;
                if ((packets = Dispatcher.splitFrames(this.buffer)) == null) { return; }
                for (int i = 0; i < packets.length; i++) {
                    if (packets[i].length >= 15) {
                        byte[] pk = packets[i];
                        if (pk != null && pk.length >= 15) {
                            byte[] body = null;
                            // When the result code is 73, decryption is skipped and parseResponse
                            // receives a null body.
                            if (PacketCodec2.parseResultCode(pk) != 73) { body = this.session.codec.decryptBody(pk); }
                            Packet2 r = this.session.codec.parseResponse(pk, body);
                            if (r != null && r.status == 128) { this.sender.reset(); }
                        }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void onEvent(int msgId, String msgText, PacketInfo conn) {
        this.sender.reset();
    }

    public final void connect(String address, String account, String token, Dispatcher session2) {
        this.session = session2;
        this.buffer = new ByteQueue(1024);
        this.session.codec.key = "KEY_PLACEHOLDER_".getBytes();
        this.sender = new PacketInfo();
        // Registers this handler as the listener, so received data reaches onData and events reach
        // onEvent.
        this.sender.connect(address, 0, 0, this);
        this.sender.start();
        PacketInfo conn = this.sender;
        String userId = account;
        String badge = token;
        PacketHandler self = this;
        PacketCodec2 codec = self.session.codec;
        short seq = self.seqNo;
        self.seqNo = (short) (seq + 1);
        byte[] tokBytes = badge.getBytes();
        long qqNum = 88888888L;
        byte[] fromBytes = TextUtil.encodeUtf16(userId);
        // The layout is a 2-byte value 8, a 16-byte token slot, a 2-byte length, then the encoded
        // name. For a 6-byte name the array is 26 bytes: offsets 0–1 hold 8, 2–17 the token, 18–19
        // the length 6, and 20–25 the name.
        byte[] bodyBytes = new byte[((fromBytes.length + 2) + 16) + 2];
        TextUtil.writeShort(bodyBytes, 0, (short) 8);
        TextUtil.copyRange(bodyBytes, 2, tokBytes, 16);
        TextUtil.writeShort(bodyBytes, 18, (short) fromBytes.length);
        TextUtil.copyRange(bodyBytes, 20, fromBytes, fromBytes.length);
        // The packet is sent with command value 128 and the sequence number taken above.
        conn.send(codec.encodePacket(qqNum, seq, (short) 128, bodyBytes.length, bodyBytes));
    }
}
