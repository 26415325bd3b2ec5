/*
 * Tree node subtype that adds one public text field.
 */
package unnamed;

public final class TextEntry extends TreeNode {
  public String text;
}
