/*
 * Packet2 subtype adding a flag, a count, id, level and time arrays, and two byte buffers.
 */
package unnamed;

public final class ExtendedRecord extends Packet2 {

    public byte flag;
    public short count;
    public long[] ids;
    public byte[] levels;
    public long[] times;
    public byte data[];
    public byte payload[];

}
