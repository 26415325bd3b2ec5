package unnamed;

/** Reply to cmd 100 (command 100, status): the file-transfer keys. extraData = u32 relay ip | u16 relay port | token. */
public final class ChallengeResponse extends Packet2 {
    public byte[] extraData;
    public byte[] keyData;
}
