package unnamed;

// cmd 101 (client-to-client) reply: kind 2 = text message from senderId.
public final class ChatPacket extends Packet2 {
    public byte kind;
    public long senderId;
    public String text = "";
}
