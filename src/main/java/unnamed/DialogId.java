package unnamed;

/**
 * 消息框 (ScrollTextPanel) 的对话编号
 */
public final class DialogId {
    public static final int LOG = GameScreen.tagNotice;
    public static final int REMOVE_CHANNEL = ScrollTextPanel.nextId();
    public static final int DELETE_CHANNEL = ScrollTextPanel.nextId();
    public static final int CLEAR_ONLINE = ScrollTextPanel.nextId();
}
