/*
 * Plain data holder: a sequence number, type and version bytes, and three byte arrays.
 */
package unnamed;

public final class BinaryRecord extends Packet2 {
    public long sequence;
    public byte type;
    public byte version;
    public byte[] headerData;
    public byte[] bodyData;
    public byte[] footerData;
}
