package unnamed;

// cmd 73 (GET_KEY) reply; serverIp/serverPort are the redirect address when the status is 2.
public final class KeyResponse extends Packet2 {
    public long serverIp;
    public byte[] serverPort = new byte[2];
    public byte[] key;
}
