package unnamed;

// Sender / recipient part of a cmd-86 notice (mobile SMS, types 11 and 12).
public final class FileEntry {
    public long id;
    public String name = "";
    public String handle = "";
    public String text = "";
}
