package unnamed;

/** cmd 105 reply: one page of buddy changes (face, nickname, flags) */
public final class ItemUpdatePacket extends Packet2 {
    public short seq;
    public int count;
    public long[] ids;
    public long[] times;
    public short[] types;
    public String[] nicknames;
}
