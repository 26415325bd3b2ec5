/*
 * Packet with an ItemRecord, a name, a level and a kind.
 */
package unnamed;

public final class Slot extends Packet2 {

    public ItemRecord info = new ItemRecord();

    public String name;

    public byte level;

    public byte kind;
}
