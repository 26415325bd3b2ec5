package unnamed;

public final class IndexedLabel {
    public int index;
    public int extra;
    public String label;

    public IndexedLabel(int index, int extra, String label) {
        this.index = index;
        this.extra = extra;
        this.label = label;
    }
}
