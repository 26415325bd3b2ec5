/*
 * Packet2 subclass of parallel per-entry arrays and a short entry count, with no behaviour.
 */
package unnamed;

public final class IndexedTable extends Packet2 {
    public short[] kinds;
    public long[] longValues;
    public String[] names;
    public String[] stringValues;
    public short[] sizes;
    public short count;
    public short[] flags;
}
