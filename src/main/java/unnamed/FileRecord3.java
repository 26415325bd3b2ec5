/*
 * Plain data holder: four byte flags, a timestamp, string tags and two byte arrays.
 */
package unnamed;

public final class FileRecord3 extends Packet2 {
    public byte type;
    public byte status;
    public byte level;
    public byte flags;
    public long timestamp;
    public String[] tags;
    public byte[] payload;
    public byte[] signature;
}
