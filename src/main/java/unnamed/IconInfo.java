package unnamed;

// Custom-face part of a cmd-86 notice (type 140).
public final class IconInfo {
    public byte subtype;
    public byte format;
    public byte type;
    public int size;
    public byte[] dataField = new byte[0];
    public byte[] extraData = new byte[34];
}
