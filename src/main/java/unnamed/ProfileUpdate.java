package unnamed;

/** cmd 90 reply: a user's profile (own face index, level, state) */
public class ProfileUpdate extends Packet2 {
    public long userId;
    public short kind;
    public short index;
    public short level;
}
