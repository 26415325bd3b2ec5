package unnamed;

public final class SectionNode extends TreeNode {
}
