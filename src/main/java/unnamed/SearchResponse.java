/*
 * Tagged-struct message holding a byte flag, two vectors and an int total, written and read under
 * tags 0 to 3 in that order. readFrom seeds each vector with one prototype element, SearchItem for
 * tag 1 and IconData for tag 2, so the reader can take the element type from it, then replaces the
 * vector with the decoded one.
 */
package unnamed;

import java.util.Vector;

public final class SearchResponse extends JceStruct
{

    public SearchResponse()
    {
        flag = 0;
        items = new Vector();
        extras = new Vector();
        total = 0;
    }

    public final String getClassName() {
        return "MTT.SearchRsp";
    }

    /**
     * Equal only when all four fields match; Vector.equals compares the elements pairwise in
     * order.
     */
    public final boolean equals(Object o) {
        SearchResponse o1 = (SearchResponse)o;
        return JceUtil.equalBytes(flag, o1.flag) && items.equals(o1.items) && extras.equals(o1.extras) && JceUtil.equalInts(total, o1.total);
    }

    /**
     * Encoding errors are printed rather than thrown to the caller.
     */
    public final void writeTo(TlvWriter jceoutputstream) {
        try {
            jceoutputstream.writeByte(flag, 0);
            jceoutputstream.writeVector(items, 1);
            jceoutputstream.writeVector(extras, 2);
            jceoutputstream.writeInt(total, 3);
        } catch(Exception jceencodeexception) {
            jceencodeexception.printStackTrace();
        }
    }

    public final void readFrom(DataInputReader jceinputstream) {
        try {
            // Each field is reset and passed in as the default before it is read, and the true
            // argument marks every tag as required.
            flag = 0;
            flag = jceinputstream.readByte(flag, 0, true);
            items = new Vector();
            SearchItem accountdetailitem = new SearchItem();
            items.addElement(accountdetailitem);
            items = (Vector)jceinputstream.readObject(items, 1, true);
            extras = new Vector();
            IconData accountentry = new IconData();
            extras.addElement(accountentry);
            extras = (Vector)jceinputstream.readObject(extras, 2, true);
            total = 0;
            total = jceinputstream.readInt(total, 3, true);
        } catch(Exception jcedecodeexception) {
            jcedecodeexception.printStackTrace();
        }
    }

    private byte flag;
    private Vector items;
    private Vector extras;
    private int total;
}
