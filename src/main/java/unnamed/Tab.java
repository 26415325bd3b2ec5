package unnamed;

/**
 * Describes a tab: a display title, an index, a SelectListener and bit flags, where bit 0 is read
 * by isPinned and bit 1 by isLocked.
 */
public final class Tab {
    private String title;
    private int index;
    private SelectListener data;
    private int flags = 0;

    public Tab(String title, int index, SelectListener data, int flags) {
        // Titles longer than 10 characters become their first 8 plus "...", so an 11-character
        // title turns into an 11-character label. Shorter titles are kept as given, and a null
        // title throws NullPointerException.
        if (title.length() > 10) {
            this.title = new StringBuffer(String.valueOf(title.substring(0, 8))).append("...").toString();
        } else {
            this.title = title;
        }
        this.index = index;
        this.data = data;
        this.flags = flags;
    }

    public final String getTitle() { return this.title; }
    public final int getIndex() { return this.index; }
    public final SelectListener getData() { return this.data; }
    public final boolean isPinned() { if ((this.flags & 1) != 0) { return true; } return false; }
    public final boolean isLocked() { if ((this.flags & 2) != 0) { return true; } return false; }
}
