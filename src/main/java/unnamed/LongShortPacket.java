/*
 * A Packet2 subtype carrying an interval, sequence, target id and flags.
 */
package unnamed;

public final class LongShortPacket extends Packet2 {
    public short interval;
    public long seq;
    public long targetId;
    public short flags;
}
