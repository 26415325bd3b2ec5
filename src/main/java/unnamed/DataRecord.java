/*
 * Plain Packet2 subtype holding a record's type, code, status, index, label and payload bytes.
 */
package unnamed;

public final class DataRecord extends Packet2 {
    public byte type;
    public short code;
    public byte status;
    public short index;
    public String label = "";
    public byte payload[];
}
