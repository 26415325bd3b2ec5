package unnamed;

public final class MarkerNode extends TreeNode {
}
