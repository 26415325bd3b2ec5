package unnamed;

public final class RootNode extends TreeNode {
}
