package unnamed;

public final class SubscriptionInfo extends TreeNode {
	public String name;
	public String value;
}
