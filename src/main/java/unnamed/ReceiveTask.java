package unnamed;

import java.io.OutputStream;

/** Receiving side of a transfer: shows the offer (type 1 or 53), and once the
 * user gave a stream (Session.notifyChange) logs in to the relay, sends the
 * relay session to the sender (type 75) and writes the 0x54/0x56 blocks into
 * the stream; 0x57 tells the sender that all arrived. Refusing or cancelling
 * sends type 5. Record states: 28 offer, 29 connecting, 30 receiving,
 * 31 received, 24 refused, 25 timed out, 26 cancelled, 27 failed. */
public final class ReceiveTask extends NetworkTask {
    private long written;

    public ReceiveTask(Dispatcher factory, Session session, MessageHandler handler) {
        super(factory, session, handler);
        this.mode = 1;
        session.addHandler(this);
    }

    public final void startSession(SettingsRecord entry) {
        this.record = entry;
        this.kind = entry.kind;
        this.startTime = entry.deadline;
        this.mode = 1;
    }

    public final void process(Packet2 packet) {
        DataRecord2 reply = (DataRecord2) packet;
        switch (reply.dataType) {
            case 1:
            case 53:
                if (this.record != null) {
                    return;
                }
                NamedRecord offer = (NamedRecord) reply;
                this.record = new SettingsRecord();
                this.record.kind = this.kind;
                this.record.slot = 1;
                this.record.fileName = offer.title == null ? "" : offer.title;
                this.record.bytesSent = offer.sequence;
                this.record.deadline = this.startTime;
                this.record.startTime = this.factory.userId;
                this.store.join(this.record);
                this.pause();
                this.recordResult(28);
                return;
            case 73:
                this.finish(26, false);
                return;
            default:
                return;
        }
    }

    /** The user accepted (with record.contact set) or refused the offer. */
    public final void completeTransfer(boolean accepted) {
        // a video session (kind 2) is accepted without a stream (ChatScreen key 224)
        if (!accepted || this.record.kind != 2 && (this.record.contact == null || this.record.contact.stream == null)) {
            this.finish(24, true);
            return;
        }
        if (!this.store.isReady()) {
            this.finish(27, true);
            return;
        }
        this.setKeys(this.store.getStatus(), this.store.getKeyData(), this.store.getExtraData());
        this.written = 0L;
        this.connect();
        this.sendEncrypted(this.key, (short) 2000, this.record.deadline, this.iv);
        this.pause();
        this.recordResult(29);
    }

    public final void start() {
        this.finish(26, true);
    }

    public final void timeout() {
        super.timeout();
        this.finish(25, true);
    }

    public final void onEvent(int code, String message, PacketInfo info) {
        if (info.status == 1) {
            this.finish(27, true);
        }
    }

    public final void handleData(byte[] data, int length, PacketInfo info) {
        if (info.status != 1) {
            return;
        }
        this.recvBuffer.write(data, 0, length);
        byte[][] frames = this.splitPackets(this.recvBuffer);
        for (int i = 0; frames != null && i < frames.length; ++i) {
            DataRecord3 packet = new PacketCodec(this.iv).decodePacket(frames[i], (short) frames[i].length);
            if (packet == null) {
                continue;
            }
            if (packet.length == 1) {
                Route route = (Route) packet;
                this.setMeta2(route.toId, route.fromId, route.toType);
                this.sendSecure(this.record.deadline, this.record.kind, this.buffer2, this.addr, this.offset, this.iv, this.store.getSequenceId());
                this.pause();
            } else if (packet.length == 3) {
                this.onBlock((BaseHandler) packet);
            }
        }
    }

    private void onBlock(BaseHandler block) {
        try {
            switch (block.kind) {
                case 0x52:
                    this.pause();
                    this.recordResult(30);
                    return;
                case 0x54:
                    this.pause();
                    if (this.record.kind == 2) {
                        // a video session: every block is one camera frame, shown by the chat (Objects)
                        this.record.contact = new RecordStream(new java.io.ByteArrayOutputStream());
                    }
                    this.write(((FileChunk) block).data, ((FileChunk) block).data.length);
                    this.recordResult(30);
                    return;
                case 0x56:
                    this.write(((ResendRecord) block).data, (int) ((ResendRecord) block).size);
                    byte[] done = new byte[5];
                    done[0] = 0x57;
                    this.queueMessage(this.sequence, new PacketCodec(this.iv).buildExtended(this.record.startTime, this.sequence, (short) 17, this.ackSequence, (byte) 0x57, (byte) 0, (byte) 0, done, 5, this.offset, this.iv));
                    this.sequence++;
                    this.ackSequence++;
                    this.poll();
                    this.finish(31, false);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            this.finish(27, true);
        }
    }

    private void write(byte[] data, int length) throws java.io.IOException {
        if (data == null || length <= 0) {
            return;
        }
        OutputStream out = this.record.contact.stream;
        out.write(data, 0, length);
        this.written += length;
        this.record.bytesReceived = this.written;
    }

    /** Ends the task with the given state; tellPeer sends type 5 (refused/cancelled). */
    private void finish(int result, boolean tellPeer) {
        this.resume();
        if (this.record == null) {
            this.unregister();
            return;
        }
        if (tellPeer) {
            this.sendMessage(this.record.deadline, this.store.buildShortRequest(this.header(this.record.deadline, 5, this.store.getSequenceId()), Session.getMarkerKey(this.record.kind)));
        }
        if (this.record.contact != null && this.record.contact.stream != null) {
            try {
                this.record.contact.stream.flush();
            } catch (Exception e) {
            }
        }
        this.recordResult(result);
        if (this.record.contact != null) {
            if (result == 31) {
                this.record.contact.close();
            } else {
                this.record.contact.delete();
            }
        }
        this.releaseRecord();
        this.disconnect();
        this.unregister();
    }
}
