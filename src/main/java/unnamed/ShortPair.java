/*
 * Mutable holder of two public shorts, set directly or by the constructor.
 */
package unnamed;

/**
 * 短字
 */

public final class ShortPair {
	public ShortPair() {
	}

	public ShortPair(short first, short second) {
		this.first = first;
		this.second = second;
	}

	public short first;
	public short second;
}
