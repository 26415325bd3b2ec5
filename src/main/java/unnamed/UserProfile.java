/*
 * Holds six user profile fields and converts them to and from a tagged binary form through
 * TlvWriter and DataInputReader. Writing and reading use the same tag for each field, 0 for
 * account through 5 for phone, and equals compares all six. Every field starts non-null, with the
 * key as a single zero byte.
 */
package unnamed;

public final class UserProfile extends JceStruct {
    public String account = "";
    public byte[] sessionKey = new byte[1];
    public String nickname = "";
    public String avatarUrl = "";
    public String email = "";
    public String phone = "";

    public final String getClassName() {
        return "MTT.UserBase";
    }

    /**
     * Compares the strings with String.equals and the key bytes through
     * DataInputReader.equalArrays; the result is true only when all six fields match.
     */
    public final boolean equals(Object obj) {
        UserProfile other = (UserProfile)obj;
        String myAccount = account;
        String otherAccount = other.account;
        byte myKey[] = sessionKey;
        byte otherKey[] = other.sessionKey;
        String myNickname = nickname;
        String otherNickname = other.nickname;
        String myAvatarUrl = avatarUrl;
        String otherAvatarUrl = other.avatarUrl;
        String myEmail = email;
        String otherEmail = other.email;
        String myPhone = phone;
        String otherPhone = other.phone;
        return myAccount.equals(otherAccount) && DataInputReader.equalArrays(myKey, otherKey) && myNickname.equals(otherNickname) && myAvatarUrl.equals(otherAvatarUrl) && myEmail.equals(otherEmail) && myPhone.equals(otherPhone);
    }

    /**
     * Fields are written in tag order. Any exception is printed and swallowed, so fields written
     * before the failure stay in the writer and the caller is not told.
     */
    public final void writeTo(TlvWriter writer) {
        try {
            writer.write(account, 0);
            writer.write(sessionKey, 1);
            writer.write(nickname, 2);
            writer.write(avatarUrl, 3);
            writer.write(email, 4);
            writer.write(phone, 5);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Each field is reset to its default just before it is read. If a read throws, the fields read
     * earlier keep their new values, the failing one keeps its reset default, later ones keep
     * whatever they held before, and the exception is only printed.
     */
    public final void readFrom(DataInputReader reader) {
        try {
            account = "";
            account = reader.readString(account, 0, true);
            sessionKey = new byte[1];
            sessionKey[0] = 0;
            sessionKey = reader.readBytes(1, true);
            nickname = "";
            nickname = reader.readString(nickname, 2, true);
            avatarUrl = "";
            avatarUrl = reader.readString(avatarUrl, 3, true);
            email = "";
            email = reader.readString(email, 4, true);
            phone = "";
            phone = reader.readString(phone, 5, true);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }
}
