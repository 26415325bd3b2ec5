/*
 * Record subtype that adds one public text label field.
 */
package unnamed;

public final class LabeledEntry extends DataRecord2 {
  public String label;
}
