/*
 * Data holder with an id, nickname (empty by default), login time, level, status and six nested
 * records, each created up front so none starts null.
 */
package unnamed;

public final class UserProfile2 extends Packet2 {
    public long   userId;
    public String nickname = "";
    public long   lastLoginTime;
    public int    level;

    public FileEntry  sender = new FileEntry();
    public FileEntry  recipient = new FileEntry();
    public ProxyInfo  contacts = new ProxyInfo();
    public ItemRecord groups   = new ItemRecord();
    public StringPair profile  = new StringPair();
    public IconInfo   icon     = new IconInfo();

    public short status;
}
