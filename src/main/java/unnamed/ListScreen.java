/*
 * A tree node that adds a public name string.
 */
package unnamed;

public final class ListScreen extends TreeNode {
    public String name;
}
