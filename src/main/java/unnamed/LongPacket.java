package unnamed;

public class LongPacket
extends BasePacket {
    public long timestamp;
}
