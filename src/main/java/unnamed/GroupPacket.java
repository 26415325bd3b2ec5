package unnamed;

// cmd 148 notice (group message / group event).
public final class GroupPacket extends Packet2 {
    public byte action;
    public ItemRecord record = new ItemRecord();
    public String text = "";
}
