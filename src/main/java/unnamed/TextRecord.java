package unnamed;

/**
 * A tree node holding one string, null until assigned.
 */
public final class TextRecord extends TreeNode {
    public String text;
}
