/*
 * Struct "MTT.VerifyRsp" with two version ints, a token and a check code at tags 0 to 3. writeTo,
 * readFrom and equals cover all four fields, and I/O errors are printed and swallowed.
 */
package unnamed;

public final class VerifyResponse extends JceStruct {
    public int versionMajor = 0;
    public int versionMinor = 0;
    public String token = "";
    /**
     * Private with no accessor here, so within this class it changes only through readFrom; it is
     * still compared and written.
     */
    private int checkCode = 0;

    public final String getClassName() {
        return "MTT.VerifyRsp";
    }

    public final boolean equals(Object o) {
        VerifyResponse response = (VerifyResponse) o;
        return JceUtil.equalInts(versionMajor, response.versionMajor) &&
               JceUtil.equalInts(versionMinor, response.versionMinor) &&
               token.equals(response.token) &&
               JceUtil.equalInts(checkCode, response.checkCode);
    }

    public final void writeTo(TlvWriter tlvWriter) {
        try {
            tlvWriter.writeInt(versionMajor, 0);
            tlvWriter.writeInt(versionMinor, 1);
            tlvWriter.writeString(token, 2);
            tlvWriter.writeInt(checkCode, 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void readFrom(DataInputReader dataInputReader) {
        try {
            // Each field is reset just before its required read. If, say, the token read throws,
            // the token stays "" and checkCode keeps its previous value, while both versions
            // already hold the new ones.
            versionMajor = 0;
            versionMajor = dataInputReader.readInt(versionMajor, 0, true);
            versionMinor = 0;
            versionMinor = dataInputReader.readInt(versionMinor, 1, true);
            token = "";
            token = dataInputReader.readString(token, 2, true);
            checkCode = 0;
            checkCode = dataInputReader.readInt(checkCode, 3, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
