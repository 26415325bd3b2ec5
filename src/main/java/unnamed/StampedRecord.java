/*
 * Packet2 subclass with a long timestamp and a tag array preset to two bytes.
 */
package unnamed;

public final class StampedRecord extends Packet2 {
    public byte[] tag;
    public long timestamp;

    public StampedRecord() {
        this.tag = new byte[2];
    }
}
