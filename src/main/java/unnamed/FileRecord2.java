package unnamed;

// cmd 149 notice: type 40-44, size = uin concerned, path = text.
public final class FileRecord2 extends Packet2 {
    public byte type;
    public long size;
    public String path = "";
}
