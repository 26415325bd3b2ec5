package unnamed;

public final class ListScreen extends TreeNode {

}
