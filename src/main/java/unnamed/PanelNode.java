package unnamed;

public final class PanelNode extends TreeNode {
}
