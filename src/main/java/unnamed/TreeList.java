/*
 * Keeps a two-level list of TreeNode3 groups, where kind 0 groups hold their children in a Vector.
 * count and getAt walk the flattened visible order, in which a kind-0 group's children follow it
 * only while it is expanded. find matches data with equals, over the groups and over the children
 * of any kind-0 group, expanded or not.
 */
package unnamed;

import java.util.Vector;

public abstract class TreeList extends BaseComponent {

    protected Vector items = new Vector();

    public TreeList(int id, String name) {
        super(id, name);
    }

    public final int count() {
        int total = 0;
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            TreeNode3 group = (TreeNode3) this.items.elementAt(i);
            ++total;

            // For example, an expanded kind-0 group with 3 children plus a collapsed one with 2
            // gives 2 + 3 = 5.
            if (group.kind == 0 && group.expanded) {
                total += group.children.size();
            }
        }

        return total;
    }

    public final TreeNode3 find(Object id, boolean includeVirtual) {
        if (id == null) {
            return null;
        } else {
            int groups = this.items.size();

            for (int i = 0; i < groups; ++i) {
                TreeNode3 group = (TreeNode3) this.items.elementAt(i);

                if (id.equals(group.data)) {
                    return group;
                }

                // Children of kind-0 groups are searched even when the group is collapsed. With
                // includeVirtual true, the children of groups whose data is the Integer -1 are not
                // searched, and the data of every kind-0 group must then be an Integer.
                if (group.kind == 0 && (!includeVirtual || ((Integer) group.data).intValue() != -1)) {
                    int contacts = group.children.size();

                    for (int j = 0; j < contacts; ++j) {
                        TreeNode3 contact = (TreeNode3) group.children.elementAt(j);

                        if (id.equals(contact.data)) {
                            return contact;
                        }
                    }
                }
            }

            return null;
        }
    }

    public final TreeNode3 getAt(int index) {
        int count = 0;
        int size = this.items.size();

        for (int i = 0; i < size; ++i) {
            TreeNode3 group = (TreeNode3) this.items.elementAt(i);

            // Indexes follow the same order as count. In the example above, 0 is the first group,
            // 1 to 3 are its children and 4 is the collapsed group; any index past the total gives
            // null.
            if (count == index) {
                return group;
            }

            ++count;

            if (group.kind == 0 && group.expanded) {
                int contacts = group.children.size();

                for (int j = 0; j < contacts; ++j) {
                    TreeNode3 contact = (TreeNode3) group.children.elementAt(j);

                    if (count == index) {
                        return contact;
                    }

                    ++count;
                }
            }
        }

        return null;
    }

    public final synchronized void clear() {
        items.removeAllElements();
    }
}
