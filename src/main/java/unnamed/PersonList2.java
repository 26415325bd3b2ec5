package unnamed;

/** cmd 107 reply: buddy signatures */
public final class PersonList2 extends Packet2 {
    public byte action;
    public byte finished;
    public long[] ids;
    public String[] texts;
}
