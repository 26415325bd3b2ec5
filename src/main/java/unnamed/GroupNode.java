package unnamed;

public final class GroupNode extends TreeNode {
}
