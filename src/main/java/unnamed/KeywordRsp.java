/*
 * Serializes a keyword vector and a total as tagged fields 0 and 1 under the struct name
 * MTT.KeywordRsp; any exception while writing or reading is printed and swallowed.
 */
package unnamed;

import java.util.Vector;

public final class KeywordRsp extends JceStruct {
    private Vector keywords;
    private int total;

    public String getClassName() {
        return "MTT.KeywordRsp";
    }

    public KeywordRsp() {
        this.keywords = new Vector();
        this.total = 0;
    }

    /**
     * The cast is unchecked, so a non-KeywordRsp argument throws ClassCastException, and null
     * throws NullPointerException at other.keywords.
     */
    public boolean equals(Object o) {
        KeywordRsp other = (KeywordRsp) o;
        return this.keywords.equals(other.keywords) && JceUtil.equalInts(this.total, other.total);
    }

    public void writeTo(TlvWriter os) {
        try {
            os.writeVector(this.keywords, 0);
            os.writeInt(this.total, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The vector holding one empty string is passed to readVector and then replaced by its result;
     * a failure part way through leaves keywords read and total unchanged.
     */
    public void readFrom(DataInputReader is) {
        try {
            this.keywords = new Vector();
            this.keywords.addElement("");
            this.keywords = (Vector) is.readVector(this.keywords, 0, true);
            this.total = 0;
            this.total = is.readInt(this.total, 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
