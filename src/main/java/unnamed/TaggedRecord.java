/*
 * Adds a title string and a one-byte kind to PacketHeader.
 */
package unnamed;

public final class TaggedRecord extends PacketHeader {

    public String title;

    public byte kind;
}
