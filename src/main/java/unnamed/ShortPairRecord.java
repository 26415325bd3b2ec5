/*
 * DataRecord3 subclass that carries two public short fields, width and height.
 */
package unnamed;

public final class ShortPairRecord extends DataRecord3 {
	public short width;
	public short height;
}
