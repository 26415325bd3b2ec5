/*
 * Plain Packet2 subtype carrying a timestamp, a kind byte, two flag bytes and text.
 */
package unnamed;

public final class TimestampRecord extends Packet2 {
    public long timestamp;
    public byte kind;
    public byte flag1;
    public byte flag2;
    public String text;
}
