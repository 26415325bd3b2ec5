package unnamed;

/**
 * Tree node carrying a title and a text as public fields.
 */
public final class LabelNode extends TreeNode {
	public String title;
	public String text;
}
