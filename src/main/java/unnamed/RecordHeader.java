/*
 * Holds a kind byte, a count and public arrays of values, data bytes, ids and texts.
 */
package unnamed;

public final class RecordHeader extends Packet2 {
	public byte kind; 
	public short count; 
	public long values[];
	public byte data[];
	public long ids[];
	public String texts[];
}
