/*
 * A TreeNode subtype holding an enabled flag, a label and two Rects.
 */
package unnamed;

public final class ResourceEntry
extends TreeNode {
    public boolean enabled = false;
    public String label = "";
    public Rect primary = null;
    public Rect fallback = null;
}
