/*
 * A Packet2 subtype that adds one public byte field, kind.
 */
package unnamed;

public final class BytePacket
extends Packet2 {
    public byte kind;
}
