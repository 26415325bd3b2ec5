package unnamed;

import java.util.Vector;

public class TreeNode {
	TreeNode parent = null;
	/**
	 * Starts empty; an increment of 0 makes Vector double its capacity when it grows.
	 */
	Vector children = new Vector(0, 0);
	private Rect style = null;

	/**
	 * Defaults to 1; setLevel accepts 0 and above.
	 */
	private int level = 1;

	public boolean expanded = false;

	/**
	 * Sets the style information for this Node.
	 * @param style a Rect object that contains style information for this node.
	 * @see #getStyle
	 * @throws NullPointerException if style is <code>null</code>.
	 */
	public final void setStyle(Rect style) {
		if (style == null) {
			throw new NullPointerException();
		}

		this.style = style;
	}

	/**
	 * Gets the style information for this Node.
	 * @return Rect object referencing the style information for this node. Returns null if nothing was set by setStyle() method.
	 * @see #setStyle
	 */
	public final Rect getStyle() {
		return style;
	}

	/**
	 * Gets the Parent Node of this Node in the Tree hierarchy.
	 *
	 * @return TreeNode object containing parent Node. Returns null if no parent was set.
	 */
	public final TreeNode getParent() {
		return parent;
	}

	/**
	 * Adds the input Node as a child of this Node, at the end of the Node list.
	 *
	 * @param child a TreeNode object containing Node that will added as a child.
	 * @throws NullPointerException if child input is <code>null</code>.
	 */
	public void addChild(TreeNode child) {
		if (child == null) {
			throw new NullPointerException();
		}

		// The node is not removed from a previous parent, and adding it twice lists it twice.
		child.parent = this;

		children.addElement(child);
	}

	/**
	 * Removes the child from the node list. If it is not in the
	 * node list, then nothing happens.
	 *
	 * @param child a TreeNode object containing Node that will removed from the Node tree.
	 * @return The TreeNode object removed if it exists otherwise returns null if the child Node was not in
	 * the child list.
	 * @throws NullPointerException if child input is <code>null</code>.
	 */
	public final TreeNode removeChild(TreeNode child) {
		if (child == null) {
			throw new NullPointerException();
		}

		// Only the first occurrence is removed; the child's parent field keeps its value.
		if (children.removeElement(child)) {
			return child;
		}

		return null;
	}

	/**
	 * Gets how many child nodes are in this Node.
	 *
	 * @return number of child nodes. Returns zero (0) if no child nodes.
	 */
	public final int getChildCount() {
		return children.size();
	}

	/**
	 * Gets the child Node from the specified index.
	 *
	 * @return TreeNode object containing specified child node. Returns null if the index
	 * does not exist.
	 */
	public final TreeNode getChild(int position) {
		// Out-of-range positions return null instead of throwing.
		if ((position < 0) || (position >= children.size())) {
			return null;
		}

		return (TreeNode) children.elementAt(position);
	}

	/**
	 * Sets the level for this node.
	 *
	 * @throws IllegalArgumentException if level is a negative value
	 */
	public final void setLevel(int level) {
		if (level < 0) {
			throw new IllegalArgumentException();
		}

		this.level = level;
	}

	/**
	 * Gets the level of this node.
	 *
	 * @return level value of this node.
	 */
	public final int getLevel() {
		return level;
	}

	/**
	 * Type and level are the same field, so setType also rejects negative values.
	 */
	public final void setType(int type) {
		setLevel(type);
	}

	public final int getType() {
		return level;
	}
}
