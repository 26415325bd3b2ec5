package unnamed;

public final class ByteCommand {
    public byte kind;
    public byte arg;
    public long value;
}
