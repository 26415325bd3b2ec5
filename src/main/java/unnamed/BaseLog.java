/*
 * Declares a final DataRecord2 subtype that adds no fields or methods.
 */
package unnamed;

public final class BaseLog extends DataRecord2 {
}
