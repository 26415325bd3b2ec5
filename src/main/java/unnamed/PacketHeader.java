package unnamed;

/** The 40-byte header of a client-to-client (cmd 101) message:
 * 2 u32 from | 6 u32 to | 26 u16 dataType | 28 u16 sequence, other bytes 0. */
public class PacketHeader extends Packet2 {
    public static final int LENGTH = 40;
    public long userId;
    public long sessionId;
    public long targetId;
    public short dataType;
    public short sequence;

    public final void setFields(long from, long to, short dataType, short sequence) {
        this.sessionId = from;
        this.targetId = to;
        this.dataType = dataType;
        this.sequence = sequence;
    }

    public final byte[] toBytes() {
        byte[] bytes = new byte[LENGTH];
        TextUtil.writeUnsignedInt(bytes, 2, this.sessionId);
        TextUtil.writeUnsignedInt(bytes, 6, this.targetId);
        TextUtil.writeShort(bytes, 26, this.dataType);
        TextUtil.writeShort(bytes, 28, this.sequence);
        return bytes;
    }

    public final byte[] getIdBytes() {
        return this.toBytes();
    }
}
