package unnamed;

public final class GenericNode extends TreeNode {
}
