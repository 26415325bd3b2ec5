/*
 * A Packet2 subtype with type, flags, action, text data, string offset and content.
 */
package unnamed;

public final class StatusPacket extends Packet2 {
    public byte type;
    public byte flags;
    public byte action;
    public String data;
    public short str_off;
    public byte[] content;
}
