/*
 * Lookup key pairing a name with an optional byte array, where both hashing and equality go by the
 * array's content.
 */
package unnamed;

public final class CacheKey {
	
	private String name;
	private byte[] data;
	
	public CacheKey(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}
	
	public final String getName() {
		return this.name;
	}
	
	public final byte[] getData() {
		return this.data;
	}
	
	/**
	 * Each byte is XORed in at bit offset 0, 8, 16 or 24, chosen by its position mod 4, so data
	 * {1, 2} XORs 1 and 0x200 into the name's hash; keys that are equal get the same hash.
	 */
	public final int hashCode() {
		int hash = this.name.hashCode();
		if (this.data != null) {
			for(int i = 0; i < this.data.length; ++i) {
				hash ^= this.data[i] << (i % 4 << 3);
			}
		}
		
		return hash;
	}
	
	/**
	 * A null argument or a null name throws NullPointerException, and obj is cast with no type
	 * check. Arrays match when both are null, or when they have the same length and the same
	 * bytes.
	 */
	public final boolean equals(Object obj) {
		if (obj != null && this.name != null) {
			CacheKey other = (CacheKey)obj;
			if (!this.name.equals(other.name)) {
				return false;
			}
			byte[] otherData = other.data;
			if (this.data == null && otherData == null) {
				return true;
			}
			if (this.data != null && otherData != null) {
				if (this.data.length != otherData.length) {
					return false;
				}
				for (int i = 0; i < this.data.length && i < otherData.length; ++i) {
					if (this.data[i] != otherData[i]) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			throw new NullPointerException();
		}
	}
}
