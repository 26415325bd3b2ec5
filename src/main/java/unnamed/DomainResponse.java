/*
 * Struct named MTT.DomainRsp that holds a vector at tag 0 and a status int at tag 1, written and
 * read in that tag order.
 */
package unnamed;

import java.util.Vector;

public final class DomainResponse extends JceStruct {

    private Vector domains;

    private int statusCode;

    public DomainResponse() {
        this.domains = new Vector();
        this.statusCode = 0;
    }

    public final String getClassName() {
        return "MTT.DomainRsp";
    }

    public final boolean equals(Object o) {
        DomainResponse other = (DomainResponse)o;
        return this.domains.equals(other.domains) && JceUtil.equalInts(this.statusCode, other.statusCode);
    }

    public final void writeTo(TlvWriter writer) {
        try {
            writer.writeVector(this.domains, 0);
            writer.writeInt(this.statusCode, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Any exception is only printed, so fields read before a failure keep their new values.
     */
    public final void readFrom(DataInputReader reader) {
        try {
            this.domains = new Vector();
            // The vector holding one empty string is handed to readObject as the sample value for
            // tag 0, and the decoded result replaces the field.
            this.domains.addElement("");
            this.domains = (Vector)reader.readObject(this.domains, 0, true);
            this.statusCode = 0;
            this.statusCode = reader.readInt(this.statusCode, 1, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
