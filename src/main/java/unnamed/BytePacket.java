package unnamed;

public final class BytePacket
extends BasePacket {
    public byte kind;
}
