package unnamed;

/**
 * Empty final TreeNode subclass that adds no fields or behaviour.
 */
public final class DefaultReq extends TreeNode {}
