/*
 * Ordered list of TreeNode items with an id and an id array. get returns null at or past the end,
 * but a negative index reaches Vector.elementAt, which throws.
 */
package unnamed;

import java.util.Vector;

public final class ItemList extends PayloadBase {
    public long id;
    public long[] onlineIds;
    Vector items;

    public ItemList(int capacity) {
        this.items = new Vector(capacity);
    }

    public final TreeNode get(int index) {
        if (this.items == null) {
            return null;
        } else if (index < this.items.size()) {
            return (TreeNode) this.items.elementAt(index);
        } else {
            return null;
        }
    }

    public final void add(TreeNode node) {
        this.items.addElement(node);
    }

    public final int size() {
        return this.items.size();
    }
}
