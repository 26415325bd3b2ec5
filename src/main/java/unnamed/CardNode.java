package unnamed;

public final class CardNode extends TreeNode {
	public String id;
	public String title;
	public String subtitle;
	public String enterForward;
	public String style;
}
