package unnamed;

// cmd 109 sub 4: group information.
public final class InfoResponse extends PayloadBase {
    public long id;
    public String name = "";
    public short faceId;
    public long ownerId;
    public String notice = "";
    public byte flag;
    public long[] memberIds = new long[0];
}
