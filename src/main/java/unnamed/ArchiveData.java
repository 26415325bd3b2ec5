/*
 * Holds a raw byte buffer, its size and parallel per-entry arrays, with no behaviour of its own.
 */
package unnamed;

public final class ArchiveData extends PayloadBase {
    public long size;
    public byte[] data;
    public long[] times;
    public short[] widths;
    public short[] kinds;
    public String[] names;
    public long[] offsets;
    public byte[] flagBytes;
}
