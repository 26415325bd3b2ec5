package unnamed;

/**
 * Plain record of a type byte, a short id, flags, a name and two long arrays, with no behaviour.
 */
public final class RecordInfo {
    public byte type;
    public short id;
    public String name;
    public short flags;
    public long[] keys;
    public long[] values;
}
