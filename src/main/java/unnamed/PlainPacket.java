/*
 * Packet2 subtype that adds no fields or behavior of its own.
 */
package unnamed;

public final class PlainPacket extends Packet2 {
}
