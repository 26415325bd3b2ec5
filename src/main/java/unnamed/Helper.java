/*
 * Declares a final TreeNode subtype that adds no members of its own.
 */
package unnamed;

public final class Helper extends TreeNode {
}
