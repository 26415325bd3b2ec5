/*
 * Packet carrying id and offset arrays, byte data, a timestamp, size and type.
 */
package unnamed;

public final class Snapshot extends Packet2 {

    public long[] ids;

    public long[] offsets;

    public byte[] data;

    public byte[] extra;

    public long timestamp;

    public long size;

    public byte type;
}
