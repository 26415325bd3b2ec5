/*
 * Plain holder for a type byte, payload bytes, a short length and extra bytes.
 */
package unnamed;

public final class PacketData extends Packet2 {
    public byte  type;
    public byte  payload[];
    public short length;
    public byte  extra[];
}
