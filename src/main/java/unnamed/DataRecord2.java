/*
 * A PacketHeader subclass carrying one byte payload, null until assigned.
 */
package unnamed;

public class DataRecord2 extends PacketHeader {
    public byte[] payload;

    public DataRecord2() {
        this.payload = null;
    }
}
