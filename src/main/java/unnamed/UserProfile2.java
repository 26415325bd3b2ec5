package unnamed;

public final class UserProfile2 extends Packet2 {
    public long   userId;
    public String nickname = "";
    public long   lastLoginTime;
    public int    level;

    public FileEntry  settings = new FileEntry();
    public ProxyInfo  contacts = new ProxyInfo();
    public ItemRecord groups   = new ItemRecord();
    public StringPair profile  = new StringPair();
    public Payload    avatar   = new Payload();

    public short status;
}
