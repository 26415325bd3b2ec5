package unnamed;

/**
 * Holds a session's name, level and status fields. The name comes from a ChannelItem and the level
 * from a ProfileUpdate, and either source is skipped when null.
 */
public final class SessionInfo {
    public String name = "";
    public short level = 0;
    public byte state = 0;
    public int code = 0;
    public byte mode = 0;

    protected SessionInfo(ChannelItem item, ProfileUpdate rank) {
        if (item != null) { this.name = item.getStoredText(); }
        if (rank != null) { this.level = rank.level; }
    }

    protected final void updateFrom(ProfileUpdate rank) {
        if (rank != null) { this.level = rank.level; }
    }
}
