package unnamed;

/**
 * Packet2 subtype made of public byte, long-array, short-array and string-array fields, with no
 * methods.
 */
public final class KeyTable extends Packet2 {
    public byte kind;
    public byte version;
    public long[] keysA;
    public long[] keysB;
    public short[] shorts;
    public String[] labels;
    public byte action;
    public long[] ids;
    public long[] refs;
    public String[] names;
}
