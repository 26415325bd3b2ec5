/*
 * TreeNode subclass whose constructor creates the ShortPair attributes and sets expanded2 to
 * false.
 */
package unnamed;

import java.util.Vector;

public class TreeNode2 extends TreeNode {
	 public String title;
	 public Vector children2;
	 public boolean expanded2;
	 public Vector parents;
	 public ShortPair attributes;

	 public TreeNode2() {
		 this.attributes = new ShortPair();
		 this.expanded2 = false;
	 }
}
