/*
 * Plain data holder for profile fields. guid starts as an 8-byte array, while the other arrays and
 * strings stay null until assigned.
 */
package unnamed;

public final class ProfileRecord {
    public long time;
    public byte[] guid;
    public String name;
    public String signature;
    public String[] tags;
    public byte gender;
    public byte region;
    public byte level;
    public byte rank;
    public byte mode;
    public byte flags;
    public byte state;
    public byte[] avatar;
    public long[] history;

    public ProfileRecord() {
        this.guid = new byte[8];
    }
}
