package unnamed;

/** Common fields of a type-3 (extended) file-transfer record. */
public class BaseHandler extends ExtendedRecord2 {
    public long payloadLength;
    public short sourceId;
    public short targetId;
    public byte flags;
    public byte kind;
}
