/*
 * Holds one tree node, created only through three static factories that set kind to 2 for a leaf,
 * 0 for a branch and 1 for a child linked to a parent. Each factory turns null text into an empty
 * string and stores data as given.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TreeNode3 {

    public String text;
    public Object data;
    public int kind;
    public Vector children;
    public TreeNode3 parent;
    public boolean expanded = false;

    /**
     * Private so nodes come only from the factories.
     */
    private TreeNode3() {}

    public static TreeNode3 createLeaf(String text,
                                       javax.microedition.lcdui.Image icon,
                                       Object data) {
        TreeNode3 n = new TreeNode3();
        n.text = (text == null) ? "" : text;
        n.data = data;
        n.kind = 2;
        return n;
    } // createLeaf

    public static TreeNode3 createBranch(String text,
                                         javax.microedition.lcdui.Image icon,
                                         Object data) {
        TreeNode3 n = new TreeNode3();
        n.text = (text == null) ? "" : text;
        n.data = data;
        n.kind = 0;
        // Only branches get a children vector; the other two kinds keep it null.
        n.children = new Vector();
        return n;
    } // createBranch

    public static TreeNode3 createChild(String text,
                                        javax.microedition.lcdui.Image icon,
                                        Object data,
                                        TreeNode3 parent) {
        TreeNode3 n = new TreeNode3();
        n.text = (text == null) ? "" : text;
        n.data = data;
        n.kind = 1;
        // Only the back link is set; n is not added to parent.children here.
        n.parent = parent;
        return n;
    } // createChild

} // TreeNode3
