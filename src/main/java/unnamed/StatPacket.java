/*
 * A Packet2 subtype holding a stat reply as parallel arrays; AccountSession reads its keys,
 * result, sizes, flagList and stamps, and takes the largest key as its next query id.
 */
package unnamed;

public final class StatPacket extends Packet2 {
    public long[] keys;
    public byte result;
    public long[] seqs;
    public short[] sizes;
    public short[] flagList;
    public byte[] data;
    public short[] types;
    public short count;
    public byte[][] blobs;
    public byte[] payload;
    public short[] lengths;
    public long[] stamps;
    public byte action;
    public long[] ids;
    public short[] levels;
    public short[] values;
    public long[] times;
}
