package unnamed;

/** cmd 90 reply as the buddy list reads it: remark names with their versions */
public final class NameListPacket extends ProfileUpdate {
    public byte action;
    public long[] ids;
    public long[] refs;
    public String[] names;
}
