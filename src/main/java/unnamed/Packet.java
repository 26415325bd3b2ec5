/*
 * pairs a payload with its id and the listener to notify, reading a short type from the payload at
 * construction
 */
package unnamed;

public final class Packet
{
    public short sequence = 0;
    public short requestId = 0;
    public byte[] data;
    public PacketListener listener;
    private short type = -1;

    public Packet(short id, byte[] payload, PacketListener header)
    {
        this.sequence = id;
        this.requestId = id;
        this.data = payload;
        this.listener = header;
        
        // a short at offset 5 needs bytes 5 and 6, so a null payload or one of six bytes or fewer
        // keeps type -1
        if(payload != null && payload.length > 6)
        {
            type = TextUtil.readShort(payload, 5);
        }
    }

    public final short getType()
    {
        return type;
    }
}
