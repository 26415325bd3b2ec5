package unnamed;

public final class ContainerNode extends TreeNode {
}
