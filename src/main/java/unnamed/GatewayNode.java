package unnamed;

public final class GatewayNode extends TreeNode {
}
