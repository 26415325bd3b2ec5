package unnamed;

public class PreferenceBase extends TreeNode2
{
	/**
	 * enabled is false on every new instance.
	 */
	public boolean enabled;

	public PreferenceBase()
	{
		enabled = false;
	}
}
