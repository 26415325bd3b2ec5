/*
 * Adds a title string and a long sequence value to DataRecord2's payload.
 */
package unnamed;

public final class NamedRecord extends DataRecord2 {
    public String title;
    public long sequence;
}
