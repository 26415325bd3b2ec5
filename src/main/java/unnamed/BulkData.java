package unnamed;

/**
 * Packet2 subtype with only public count and array fields and no methods.
 */
public final class BulkData extends Packet2 {
    public short count;
    public long[] ids;
    public byte[] payloadA;
    public byte[] payloadB;
    public short[] shortsA;
    public short[] shortsB;
    public String[] names;
    public byte[] blob;
}
