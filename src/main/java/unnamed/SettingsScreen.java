package unnamed;

public final class SettingsScreen extends TreeNode
{
}
