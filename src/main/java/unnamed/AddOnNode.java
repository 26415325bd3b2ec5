package unnamed;

public final class AddOnNode extends TreeNode {
}
