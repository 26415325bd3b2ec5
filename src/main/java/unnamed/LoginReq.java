/*
 * Request struct named MTT.LoginReq holding a user profile, an account string, byte arrays and
 * integer settings, written and read as tagged fields 0 through 8. Exceptions in writeTo and
 * readFrom are printed and swallowed.
 */
package unnamed;

public final class LoginReq extends JceStruct {
    public UserProfile info;
    public byte[] sessionKey;
    public int flags;
    public int mode;
    public int platform;
    public String account;
    public byte[] payload;
    public int seq;
    public byte[] token;

    public String getClassName() {
        return "MTT.LoginReq";
    }

    /**
     * The byte fields start as one-byte arrays rather than null, so equals can dereference them on
     * a fresh instance.
     */
    public LoginReq() {
        this.info = new UserProfile();
        this.sessionKey = new byte[1];
        this.token = new byte[1];
        this.platform = 0;
        this.flags = 0;
        this.account = "";
        this.seq = 0;
        this.payload = new byte[1];
        this.mode = 0;
    }

    public boolean equals(Object o) {
        LoginReq other = (LoginReq) o;
        return this.info.equals(other.info) && this.sessionKey.equals(other.sessionKey) && this.token.equals(other.token) && JceUtil.equalInts(this.platform, other.platform) && JceUtil.equalInts(this.flags, other.flags) && this.account.equals(other.account) && JceUtil.equalInts(this.seq, other.seq) && this.payload.equals(other.payload) && JceUtil.equalInts(this.mode, other.mode);
    }

    public void writeTo(TlvWriter os) {
        try {
            os.writeObject(this.info, 0);
            os.writeBytes(this.sessionKey, 1);
            os.writeBytes(this.token, 2);
            os.writeInt(this.platform, 3);
            os.writeInt(this.flags, 4);
            os.writeString(this.account, 5);
            os.writeInt(this.seq, 6);
            os.writeBytes(this.payload, 7);
            os.writeInt(this.mode, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is reset to its default just before its read. An exception stops the sequence:
     * earlier fields keep what was read, the failing field keeps its fresh default, and later
     * fields keep their previous values.
     */
    public void readFrom(DataInputReader is) {
        try {
            this.info = new UserProfile();
            this.info = (UserProfile) is.readObject(this.info, 0, true);
            this.sessionKey = new byte[1];
            this.sessionKey[0] = 0;
            this.sessionKey = is.readBytes(1, true);
            this.token = new byte[1];
            this.token[0] = 0;
            this.token = is.readBytes(2, true);
            this.platform = 0;
            this.platform = is.readInt(this.platform, 3, true);
            this.flags = 0;
            this.flags = is.readInt(this.flags, 4, true);
            this.account = "";
            this.account = is.readString(this.account, 5, false);
            this.seq = 0;
            this.seq = is.readInt(this.seq, 6, true);
            this.payload = new byte[1];
            this.payload[0] = 0;
            this.payload = is.readBytes(7, false);
            this.mode = 0;
            this.mode = is.readInt(this.mode, 8, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
