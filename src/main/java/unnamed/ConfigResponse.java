package unnamed;

// cmd 80 (LOGIN) reply.
public final class ConfigResponse extends Packet2 {
    public long loginId;
    public long[] ids;
    public byte[] actions;
    public byte[] types;
    public long serverIp;
    public byte[] serverPort = new byte[2];
}
