package unnamed;

public final class PlaceholderInfo extends TreeNode {

}
