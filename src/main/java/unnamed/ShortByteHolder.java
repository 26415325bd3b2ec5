/*
 * Package-private holder type built from a short and a byte array.
 */
package unnamed;

final class ShortByteHolder {

	public ShortByteHolder(short s, byte[] bytes) {
	}
}
