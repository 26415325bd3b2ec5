/*
 * Holds one record as public fields with no behaviour; the first six have explicit initial values
 * and the last four take Java defaults.
 */
package unnamed;

/**
 * 物品
 */
public final class ItemRecord {
	public long r_key				= 		0;
	public long         linkId 		= 		0;
	public long         refId 		= 		0;
	public short        state 		= 		0;
	public String     label 		= 		null;
	public int        counter 		= 		0;
	public long id;
	public byte count;
	public long createdAt;
	public long updatedAt;
}
