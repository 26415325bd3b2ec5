package unnamed;

public final class AccountInfo extends TreeNode {
	public String name;
	public String address;
	public int port = -1;
	public int flags = 0;
	public int extra = 0;
}
