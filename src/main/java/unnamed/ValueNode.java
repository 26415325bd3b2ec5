package unnamed;

public final class ValueNode extends TreeNode {
	public String label;
	public String value;
}
