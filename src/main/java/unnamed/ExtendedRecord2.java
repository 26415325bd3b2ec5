/*
 * DataRecord3 subclass that adds a single public short field, code.
 */
package unnamed;

public class ExtendedRecord2 extends DataRecord3 {
	public short code;
}
