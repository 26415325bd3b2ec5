/*
 * TreeNode carrying a name and a flag that starts false.
 */
package unnamed;

public final class NamedFlag extends TreeNode {
    public String name;
    public boolean enabled;

    public NamedFlag() {
        enabled = false;
    }
}
