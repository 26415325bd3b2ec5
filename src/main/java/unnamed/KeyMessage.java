package unnamed;

// Parameters of the key request (type 1: name, type 3: count key/value pairs).
public final class KeyMessage {
    public byte type;
    public String name;
    public short count;
    public long[] keys;
    public long[] values;
}
