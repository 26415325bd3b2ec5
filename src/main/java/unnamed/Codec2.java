package unnamed;

/** Reads the header fields of a client-to-client (cmd 101) message. */
public final class Codec2 {

    public static short readCommand(byte[] header) {
        return TextUtil.readShort(header, 5);
    }

    /** From an IM frame (u16 length at 1) the command and sequence; from a
     * body (u32 uin, u16 length, 40-byte PacketHeader) the header fields. */
    public static void readHeader(PacketHeader packet, byte[] data) {
        if (data.length >= 15 && TextUtil.readShort(data, 1) == data.length) {
            packet.setCommand(readCommand(data), TextUtil.readShort(data, 7), data[13]);
        } else if (data.length >= 6 + PacketHeader.LENGTH) {
            packet.userId = TextUtil.readUnsignedInt(data, 0);
            packet.sessionId = TextUtil.readUnsignedInt(data, 8);
            packet.targetId = TextUtil.readUnsignedInt(data, 12);
            packet.dataType = TextUtil.readShort(data, 32);
            packet.sequence = TextUtil.readShort(data, 34);
        }
    }
}
