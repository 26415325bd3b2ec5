/*
 * Mutable holder that pairs a name string with a short priority.
 */
package unnamed;

public final class NameRecord {
	public String name;
	public short priority;
}
