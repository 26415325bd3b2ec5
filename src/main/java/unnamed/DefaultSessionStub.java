package unnamed;

/**
 * Adds no members; it only gives TreeNode a final concrete type.
 */
public final class DefaultSessionStub extends TreeNode
{
}
