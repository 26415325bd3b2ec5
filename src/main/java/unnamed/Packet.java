package unnamed;

public final class Packet
{
    public short id = 0;
    public byte[] payload;
    public PacketListener header;
    private short type = -1;

    public Packet(short id, byte[] payload, PacketListener header)
    {
        this.id = id;
        this.payload = payload;
        this.header = header;
        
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
