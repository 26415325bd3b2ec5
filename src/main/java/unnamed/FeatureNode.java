package unnamed;

public final class FeatureNode extends TreeNode2 {
	public String link;
	public String value;
	public short requiredMask;
}
