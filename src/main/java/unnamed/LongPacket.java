/*
 * A non-final Packet2 subtype that adds one public long field, timestamp.
 */
package unnamed;

public class LongPacket
extends Packet2 {
    public long timestamp;
}
