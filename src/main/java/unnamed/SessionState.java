/*
 * Holds the mutable state of one session: two tree roots, item and pending lists, four ItemList
 * pools, offsets, three strings and a data buffer. The constructor leaves the roots and pools
 * null. reset calls release first and then builds fresh empty instances, so reset must run before
 * the pools or the trees are used.
 */
package unnamed;

import java.util.Vector;

public final class SessionState {
	public TreeNode mainRoot;
	private TreeNode root;
	public int index;
	public Vector itemsList;
	public Vector pendingList;
	public boolean active;
	public short offsetX;
	public short offsetY;
	public ItemList entryPool;
	public ItemList labelPool;
	public ItemList iconPool;
	public ItemList textPool;
	public int count;
	public String primaryText;
	public String secondaryText;
	public String extraText;
	public byte[] data;
	public TreeNode2 payload;

	public SessionState() {
		this.mainRoot = null;
		this.root = null;
		this.index = -1;
		this.itemsList = new Vector();
		this.pendingList = new Vector();
		this.active = false;
		this.offsetX = 0;
		this.offsetY = 0;
		this.entryPool = null;
		this.labelPool = null;
		this.iconPool = null;
		this.textPool = null;
		this.count = 0;
		this.primaryText = null;
		this.secondaryText = null;
		this.extraText = null;
		this.data = null;
		this.payload = null;
	}

	public final void reset() {
		this.release();
		this.mainRoot = new TreeNode();
		this.root = new TreeNode();
		this.index = -1;
		this.itemsList = new Vector();
		this.pendingList = new Vector();
		this.active = false;
		this.primaryText = "";
		this.secondaryText = "";
		this.extraText = "";
		this.data = new byte[0];
		this.offsetX = 0;
		this.offsetY = 0;
		this.entryPool = new ItemList(5);
		this.labelPool = new ItemList(5);
		this.iconPool = new ItemList(2);
		this.textPool = new ItemList(2);
		this.payload = null;
	}

	/**
	 * Null is rejected, so getRoot returns null only before reset or after release.
	 */
	public final void setRoot(TreeNode root) {
		if (root == null) {
			throw new NullPointerException();
		} else {
			this.root = root;
		}
	}

	public final TreeNode getRoot() {
		return this.root;
	}

	public final void release() {
		// An exception during cleanup is printed and swallowed, and the fields after the failing
		// step keep their values.
		try {
			this.clearTree(this.root);
			this.itemsList.removeAllElements();
			this.pendingList.removeAllElements();
			clearPool(this.entryPool);
			clearPool(this.labelPool);
			clearPool(this.iconPool);
			clearPool(this.textPool);
			this.mainRoot = null;
			this.root = null;
			this.entryPool = null;
			this.labelPool = null;
			this.iconPool = null;
			this.textPool = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void clearPool(ItemList pool) {
		if (pool != null) {
			pool.items.removeAllElements();
		}

	}

	private void clearTree(TreeNode node) {
		if (node != null) {
			// Each child subtree is emptied first, then this node's own child list, so every list
			// in the tree is emptied, not just the top level.
			for (int i = 0; i < node.children.size(); ++i) {
				this.clearTree(node.getChild(i));
			}

			node.children.removeAllElements();
		}

	}
}
