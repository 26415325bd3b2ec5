/*
 * Carries the fields of one Packet2 subtype as public fields with no behaviour of its own; title
 * starts as an empty string, and every other field takes its Java default.
 */
package unnamed;

public final class ItemPacket extends Packet2 {
    public byte action;
    public long targetId;
    public byte flag;
    public short count;
    public String text;
    public byte opcode;
    public String[] names;
    public byte[] length;
    public byte[] buf;
    public byte status;
    public long[] host;
    public byte flags;
    public byte[] values;
    public byte[] payloadA;
    public byte[] payloadB;
    public byte[] dataA;
    public byte[] dataB;
    public long[] ids;
    public byte category;
    public long itemId;
    public String title = "";
}
