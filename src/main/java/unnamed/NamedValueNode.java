package unnamed;

public final class NamedValueNode extends TreeNode2 {
	public String name;
	public String value;
}
